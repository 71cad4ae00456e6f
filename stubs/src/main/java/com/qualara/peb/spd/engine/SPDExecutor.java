/* Stand-in for the maker's SPD job server: runs a job on a thread of its own, filling the SPD's
 * syntax with the parameters and writing it to outputs/<event id>.txt in the repository folder,
 * then calls the job's completion URL, whose request wakes the job's waiter. */
package com.qualara.peb.spd.engine;

import com.qualara.language.I18nText;
import com.qualara.peb.svws.engine.ContentResolver;
import com.qualara.process.scheduling.ExecutionDetails;
import com.qualara.process.scheduling.Log;
import com.qualara.security.token.SecurityToken;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SPDExecutor {
	public enum JobStatus { completed, failed, running }

	private static Logger cvLogger = Logger.getLogger(SPDExecutor.class);
	private static final long WAIT_MILLIS = 30000;
	private static final Pattern VALUE = Pattern.compile("\\$\\{([^}]*)\\}");

	/** A submitted job: its details once its work is done, and whether its completion call came. */
	private static class Job {
		ExecutionDetails details;
		boolean failed;
		boolean finished;
	}

	/** Jobs by event id, until their waiter takes them; also the lock of all job state. */
	private static final Map<String, Job> jobs = new HashMap<String, Job>();
	private static final Map<ExecutionDetails, JobStatus> statuses = new WeakHashMap<ExecutionDetails, JobStatus>();

	private final SPDContents contents;
	private final ContentResolver resolver;
	private final Map<String, Object> params;
	private String datasetId;

	public SPDExecutor(SecurityToken token, I18nText i18n, SPDContents contents, ContentResolver resolver,
			Map<String, Object> params) {
		this.contents = contents;
		this.resolver = resolver;
		this.params = params;
	}

	public void setDatasetChanged(String datasetId) {
		this.datasetId = datasetId;
	}

	public String submitWork(final String completionURL) {
		final String eventID = UUID.randomUUID().toString();
		final Job job = new Job();
		synchronized (jobs) {
			jobs.put(eventID, job);
		}
		new Thread(new Runnable() {
			public void run() {
				runJob(job, eventID, completionURL);
			}
		}, "SPD job " + eventID).start();
		return eventID;
	}

	private void runJob(Job job, String eventID, String completionURL) {
		ExecutionDetails details;
		boolean failed = false;
		try {
			Matcher matcher = VALUE.matcher(contents.getProperties().get("syntax"));
			StringBuffer output = new StringBuffer(datasetId == null ? "" : "DATASET " + datasetId + "\n");
			while (matcher.find()) {
				Object value = params.get(matcher.group(1));
				String text = value instanceof String[] ? String.join(",", (String[]) value) : value == null ? "" : value.toString();
				if (text.isEmpty()) {
					throw new IllegalArgumentException("No value for ${" + matcher.group(1) + "}");
				}
				matcher.appendReplacement(output, Matcher.quoteReplacement(text));
			}
			matcher.appendTail(output).append('\n');
			String location = "outputs/" + eventID + ".txt";
			File file = resolver.getFile(location);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), output.toString().getBytes(StandardCharsets.UTF_8));
			details = new ExecutionDetails(new String[] {location}, new Log("Job " + eventID + " wrote " + location));
		} catch (Exception e) {
			failed = true;
			details = new ExecutionDetails(null, new Log("Job " + eventID + " failed: " + e.getMessage()));
		}
		synchronized (jobs) {
			job.details = details;
			job.failed = failed;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(completionURL + "&eventID=" + eventID).openConnection();
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			cvLogger.warn("Completion call of job " + eventID + " failed: " + e);
		}
	}

	/** The completion call: marks the job of parameter eventID finished and wakes its waiter. */
	public static void onCompletionNotification(HttpServletRequest request) {
		synchronized (jobs) {
			Job job = jobs.get(request.getParameter("eventID"));
			if (job != null) {
				job.finished = true;
				jobs.notifyAll();
			}
		}
	}

	/** Waits for the job's completion call, about 30 s at most, and gives its details; a job still
	 * running then has no artifacts yet. */
	public static ExecutionDetails waitForJob(HttpServletRequest request, SPDContents contents, SecurityToken token,
			ContentResolver resolver, String eventID) throws InterruptedException {
		long deadline = System.currentTimeMillis() + WAIT_MILLIS;
		synchronized (jobs) {
			Job job = jobs.get(eventID);
			for (long left = WAIT_MILLIS; !job.finished && left > 0; left = deadline - System.currentTimeMillis()) {
				jobs.wait(left);
			}
			jobs.remove(eventID);
			if (!job.finished) {
				return new ExecutionDetails(null, new Log("Job " + eventID + " did not finish in time"));
			}
			statuses.put(job.details, job.failed ? JobStatus.failed : JobStatus.completed);
			return job.details;
		}
	}

	public static JobStatus checkStatus(ExecutionDetails details) {
		synchronized (jobs) {
			JobStatus status = statuses.get(details);
			return status == null ? JobStatus.running : status;
		}
	}
}
