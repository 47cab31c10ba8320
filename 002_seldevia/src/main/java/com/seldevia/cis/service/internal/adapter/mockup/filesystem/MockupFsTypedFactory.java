/*
 * Builds filesystem mockups of scheduling properties. canCreateMockupFor reports whether an object
 * is an FsSchedulingProperties, and createMockup wraps such an object in a view that forwards
 * every call except isSchedulable. MockupAdapterTypedFactory checks canCreateMockupFor before
 * calling createMockup.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import java.util.Date;

public class MockupFsTypedFactory
{
	public static boolean canCreateMockupFor(Object object)
	{
		return object instanceof FsSchedulingProperties;
	}

	public static SchedulingProperties createMockup(SchedulingProperties schedulingProperties)
	{
		// The cast throws ClassCastException for any other SchedulingProperties type, so the
		// canCreateMockupFor check has to come first.
		return new MockupSchedulingProperties((FsSchedulingProperties)schedulingProperties);
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// Mockups
	//
	////////////////////////////////////////////////////////////////////////////////

	private static class MockupSchedulingProperties implements SchedulingProperties
	{
		/**
		 * Receives all reads and execution-state updates, so start and termination notices still
		 * reach the real properties object.
		 */
		private final FsSchedulingProperties m_schedulingProperties;

		public MockupSchedulingProperties(FsSchedulingProperties schedulingProperties)
		{
			// No null check is made here; a null argument fails only when a method is first
			// called.
			m_schedulingProperties = schedulingProperties;
		}

		@Override
		public ExecutionMode getExecutionMode()
		{
			return m_schedulingProperties.getExecutionMode();
		}

		@Override
		public long getRunIntervalMillis()
		{
			return m_schedulingProperties.getRunIntervalMillis();
		}

		@Override
		public long getMillisBeforeNextRun()
		{
			return m_schedulingProperties.getMillisBeforeNextRun();
		}

		/**
		 * The mockup is never schedulable, whatever the wrapped properties say.
		 */
		@Override
		public boolean isSchedulable()
		{
			return false;
		}

		@Override
		public void setExecutionStarting(Date startDate, ContentSession session, int generation)
		{
			m_schedulingProperties.setExecutionStarting(startDate, session, generation);
		}

		@Override
		public void setExecutionTerminatedInternalState(Date endDate, int docCount, boolean error)
		{
			m_schedulingProperties.setExecutionTerminatedInternalState(endDate, docCount, error);
		}

		@Override
		public void setExecutionTerminatedExternalState(ContentSession session, int generation) throws ContentException
		{
			m_schedulingProperties.setExecutionTerminatedExternalState(session, generation);
		}

		@Override
		public String getRunOwner()
		{
			return m_schedulingProperties.getRunOwner();
		}

		/**
		 * Narrows the return type to FsContentId, which the wrapped properties' getId already
		 * returns.
		 */
		@Override
		public FsContentId getId()
		{
			return m_schedulingProperties.getId();
		}
	}
}
