/*
 * Decides whether a business object matches by running an MVEL expression against it as a map
 * record. onStart rejects a missing or empty expression. match compiles the expression on first
 * use, caches it by its text and returns the Boolean result.
 */
package com.valvalio.aee.app.crm.alert.o;

import com.valvalio.aee.common.script.mvel.MVELCompiledCache;
import com.valvalio.aee.etl.job.IBusinessObject;
import com.valvalio.aee.etl.o.MapRecord;

import org.mvel2.MVEL;
import org.mvel2.compiler.ExecutableStatement;

public class MVELOperator extends AbstractOperator {
	
	protected String mvelExpr = null;
	/**
	 * Static, so every instance shares it: instances with the same expression text reuse one
	 * compiled statement.
	 */
	private static MVELCompiledCache<ExecutableStatement> cache = MVELCompiledCache.buildStatementCache();

	public MVELOperator(){
		super();
	}
	
	public void onStart() throws Exception{
		if (mvelExpr == null || mvelExpr.length() == 0){
			throw new Exception("mvelExpr can not null.");
		}
	}
	
	/**
	 * Evaluates the compiled expression against the record; compiled statements are cached per expression.
	 */
	public boolean match(IBusinessObject bo){
		ExecutableStatement statement = cache.get(mvelExpr);
		if (statement == null){
			statement = (ExecutableStatement) MVEL.compileExpression(mvelExpr);
			cache.put(mvelExpr, statement);
		}
		// Throws ClassCastException when the object is not a MapRecord.
		MapRecord mr = (MapRecord)bo;
		// The expression must yield a Boolean; another type fails the cast, and null fails on
		// unboxing.
		return (Boolean) MVEL.executeExpression(statement, mr);
	}
}
