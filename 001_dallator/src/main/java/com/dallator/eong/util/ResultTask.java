package com.dallator.eong.util;

/**
 * A runnable that holds a result value which can be set and read.
 */
public abstract class ResultTask<ReturnType> implements Runnable {

	ReturnType result = null;

	/**
	 * The value passed in is the result until run or setResult changes it.
	 */
	public ResultTask(ReturnType result) {
		this.result = result;
	}

	/**
	 * Returns the result of the task.
	 */
	public ReturnType getResult() {
		return result;
	}

	public void setResult(ReturnType result) {
		this.result = result;
	}
}
