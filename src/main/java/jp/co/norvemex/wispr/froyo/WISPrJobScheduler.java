/*
 * Schedules a one-off job that waits for an unmetered network and, when it runs, asks the
 * WISPrService instance to perform its connected action. Register stores the context and schedules
 * job id 2. onStartJob ends the job at once and then makes the call. Unregister cancels the same
 * id.
 */
package jp.co.norvemex.wispr.froyo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class WISPrJobScheduler extends JobService
{
	private		static final		String				TAG					= "==WISPrJobScheduler==";
	private		static				JobScheduler		m_JobScheduler		= null;
	private		static				Context				m_Context			= null;

	// 呼び出し元
	public static void Register( Context context )
	{
		m_Context	= context;

		// Id 2 must match the one cancelled in Unregister; scheduling again with the same id
		// replaces the pending job.
		JobInfo.Builder builder = new JobInfo.Builder( 2, new ComponentName( m_Context, WISPrJobScheduler.class ) );		// job id

		builder.setRequiredNetworkType( JobInfo.NETWORK_TYPE_UNMETERED );			// Wi-Fi、制約あり

		JobInfo job = builder.build();

		m_JobScheduler	= (JobScheduler) m_Context.getSystemService( Context.JOB_SCHEDULER_SERVICE );
		m_JobScheduler.schedule( job );
	}

	// 呼び出し元
	public static void Unregister()
	{
		if( m_JobScheduler != null )
		{
			m_JobScheduler.cancel( 2 );
			m_JobScheduler	= null;	
		}
	}

    @Override 
    public boolean onStartJob( JobParameters params )
    {
		WISPrLog.inPub( TAG, "onStartJob" );

		// The job is reported finished with no reschedule before the work runs, and false is
		// returned below, so the system treats it as done.
		jobFinished( params, false  );				// finished

		WISPrService		service		= WISPrService.getInstance();
		if( service != null )
		{
			service.ConnectedAction( TAG, m_Context );
		}

		WISPrLog.outPub( TAG, "onStartJob" );

    	return false;			// if true, works background
    }

	@Override 
	public boolean onStopJob(JobParameters params)
	{
		WISPrLog.i( TAG, "onStopJob" );
		return false;
	}
}
