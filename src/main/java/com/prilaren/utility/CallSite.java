package com.prilaren.utility;

/**
 * Holds the current thread's stack and the index of the frame to report.
 */
class CallSite
{
	protected StackTraceElement[] stackTrace = null;
	protected int depth = -1;//offset, which is the index in stackTrace

	protected static int skipDepth = -1;
	protected static final String CLASS_NAME = CallSite.class.getName();

	private CallSite()
	{

	}

	protected static CallSite capture()
	{
		CallSite cs = new CallSite();

		cs.stackTrace = Thread.currentThread()
				.getStackTrace();

		// the offset is computed once: three frames past the first frame of this class
		if (skipDepth < 0 && cs.stackTrace != null)
			for (int i = 0; i < cs.stackTrace.length; i++)
				if (cs.stackTrace[i].getClassName()
						.equals(CLASS_NAME))
				{
					skipDepth = i + 3;
					break;
				}

		// depth is -1 when the stack is too short to hold the frame at skipDepth.
		cs.depth = (cs.stackTrace == null || cs.stackTrace.length <= skipDepth) ? -1 : skipDepth;
		return cs;
	}

}// CallSite
