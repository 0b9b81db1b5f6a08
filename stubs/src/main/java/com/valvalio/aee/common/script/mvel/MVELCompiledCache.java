// Stand-in for the AEE platform's cache of compiled MVEL expressions; compiles with org.mvel2.MVEL.
package com.valvalio.aee.common.script.mvel;

import org.mvel2.MVEL;
import org.mvel2.compiler.ExecutableStatement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class MVELCompiledCache<T> {

	private final Map<String, T> cache = new ConcurrentHashMap<String, T>();

	private final Function<String, T> compiler;

	private MVELCompiledCache(Function<String, T> compiler) {
		this.compiler = compiler;
	}

	/** A cache of expressions compiled with MVEL.compileExpression. */
	public static MVELCompiledCache<ExecutableStatement> buildStatementCache() {
		return new MVELCompiledCache<ExecutableStatement>(
				expr -> (ExecutableStatement) MVEL.compileExpression(expr));
	}

	/** The compiled form of expr, compiled and kept on first use. */
	public T get(String expr) {
		return cache.computeIfAbsent(expr, compiler);
	}

	public void put(String expr, T compiled) {
		cache.put(expr, compiled);
	}
}
