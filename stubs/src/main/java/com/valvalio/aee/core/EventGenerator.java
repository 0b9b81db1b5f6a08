// Stand-in for the AEE platform's event generator: hands events (or null when it has none) to a worker.
package com.valvalio.aee.core;

public abstract class EventGenerator {

	public abstract Object[] generate();
}
