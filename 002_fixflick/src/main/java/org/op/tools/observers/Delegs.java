/*
 * Groups small callback interfaces, one per argument shape, so primitive values reach observers
 * without boxing and each can be given as a lambda.
 */
package org.op.tools.observers;

/**
 * Callback interfaces used for observer lists across the program.
 */
public class Delegs {

	public interface VoidObserver {
		void invoke();
	}

	public interface BooleanObserver {
		void invoke(boolean value);
	}

	public interface IntObserver {
		void invoke(int value);
	}

	public interface IntIntObserver {
		void invoke(int value1, int value2);
	}

	public interface DoubleDoubleObserver {
		void invoke(double value1, double value2);
	}

	public interface DoubleArrObserver {
		void invoke(double[] values);
	}
}
