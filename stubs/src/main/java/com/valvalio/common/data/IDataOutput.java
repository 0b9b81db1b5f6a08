// Stand-in for the service framework's answer: a head (result code and info) and the data rows.
package com.valvalio.common.data;

public interface IDataOutput {

	IData getHead();

	IDataset getData();
}
