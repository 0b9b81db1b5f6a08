// Stand-in for the AEE platform's version-control id annotation.
package com.valvalio.aee.common.annotation.cvsid;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CVSID {
	String value();
}
