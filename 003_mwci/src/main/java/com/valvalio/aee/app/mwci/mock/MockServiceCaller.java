/*
 * Service caller that only prints the URI and argument to standard output.
 */
package com.valvalio.aee.app.mwci.mock;

import com.valvalio.aee.app.mwci.AbstractServiceCaller;

public class MockServiceCaller extends AbstractServiceCaller {

	@Override
	public void callService(String svcUri,Object arg) {
		System.out.println("CALL SERVICE + " + svcUri + "-->" + arg);
	}
	
	public static void main(String[] args)
	{
	}

}
