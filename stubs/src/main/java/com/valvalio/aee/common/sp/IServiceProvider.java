// Stand-in for the AEE platform's service provider: hands out a named service object.
package com.valvalio.aee.common.sp;

public interface IServiceProvider {

	Object getService(String name);
}
