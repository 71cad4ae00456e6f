/*
 * Runs the web application from src/main/webapp in embedded Jetty under /app, once for all tests,
 * and drives it over real HTTP, so a job's completion call can reach the servlet. call() sends
 * each request and keeps the status and content type in fields for the asserts that follow. A new
 * cookie manager before each test gives every test a new session. Tests that name a credential
 * load the example page first in that same session.
 */
package com.qualara.report.taglib.service.spd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the SPD service, through the web application as web.xml and index.jsp join it, in
 * embedded Jetty on a loopback port, so that the job's completion call comes back over HTTP.
 */
public class SpdServiceTest {
	private static final String SERVICE = "reportingTaglib?ServiceClass=com.qualara.report.taglib.service.spd.";
	private static Server server;
	private static String base;
	private int status;
	private String contentType;

	@BeforeClass
	public static void start() throws Exception {
		// Jasper's JSP runtime finds its factory through this default; without it index.jsp cannot
		// run.
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/app");
		// With parent-first loading the web application uses the test's own classes, so class
		// names compared in the asserts match.
		webapp.setParentLoaderPriority(true);
		// Jasper takes the InstanceManager from this context attribute to create its instances.
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void newSession() {
		// HttpURLConnection keeps its cookies, and with them the session, in this JVM-wide
		// handler. Replacing it starts a new session.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * A non-null form makes the request a POST with that body, which HttpURLConnection sends as
	 * form-urlencoded by default. A null form makes it a GET.
	 */
	private String call(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		status = connection.getResponseCode();
		contentType = connection.getContentType();
		// Answers of 400 and above come through the error stream, which may be null; the loop then
		// reads nothing.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b; in != null && (b = in.read()) >= 0;) {
			body.write(b);
		}
		return body.toString("UTF-8");
	}

	@Test
	public void examplePageHeadHoldsTheFrameworkPartUnderTheContextPath() throws Exception {
		String head = call("", null).split("</head>")[0];
		// Splitting on the pattern yields one more piece than there are matches, so 7 pieces means
		// six css/js references under /app/.
		assertEquals(6, head.split("(href|src)='/app/(css|js)/").length - 1);
		call(SERVICE + "SpdService&actionName=Nothing", null);
		assertEquals(400, status);
	}

	@Test
	public void promptShowsTheSpdsPromptsAndTheAjaxCall() throws Exception {
		call("", null);
		// %3C2031%22 arrives as <2031" and must come back HTML-escaped in the year input.
		String form = call(SERVICE + "SpdService&actionName=Prompt&reportLocation=example.spd"
				+ "&repositoryCredentialName=default&year=%3C2031%22", null);
		assertTrue(contentType, contentType.startsWith("text/html"));
		assertTrue(form, form.contains("name='region' value='North'"));
		assertTrue(form, form.contains("name='year' value='&lt;2031&quot;'"));
		assertTrue(form, form.contains("name='uriLocation' value='/app/reportingTaglib'"));
		assertTrue(form, form.contains("name='uriParameters' value='actionName=InvokeService&amp;ServiceClass="
				+ SpdAjaxService.class.getName() + "'"));
		assertTrue(form, form.contains("name='serviceClass' value='" + SpdAjaxService.class.getName() + "'"));
		assertTrue(form, form.contains("name='repositoryCredentialName' value='default'"));
	}

	@Test
	public void promptOfNoSpdAnswersAnErrorAndNoForm() throws Exception {
		// Both a missing file and a missing reportLocation must answer 500 and write no input.
		for (String location : new String[] {"&reportLocation=none.spd", ""}) {
			String form = call(SERVICE + "SpdService&actionName=Prompt" + location, null);
			assertEquals(500, status);
			assertFalse(form, form.contains("<input"));
		}
	}

	@Test
	public void promptAnswersKeptInTheSessionBeatTheDefaultAndLoseToTheRequest() throws Exception {
		// This render, sent without a credential, stores region South in the session. The prompt
		// then shows it, but a region given in the request wins.
		call(SERVICE + "SpdService&actionName=Render", "reportDefinitionUri=example.spd&region=South&year=1&artifactURI=a");
		String prompt = SERVICE + "SpdService&actionName=Prompt&reportLocation=example.spd";
		assertTrue(call(prompt, null).contains("name='region' value='South'"));
		assertTrue(call(prompt + "&region=East", null).contains("name='region' value='East'"));
	}

	@Test
	public void renderRunsTheJobAndWritesItsOutputIdOncePerArtifact() throws Exception {
		String render = SERVICE + "SpdService&actionName=Render";
		String ids = call(render, "repositoryCredentialName=default&reportDefinitionUri=example.spd"
				+ "&region=South&year=2030&artifactURI=a&artifactURI=b");
		assertTrue(contentType, contentType.startsWith("text/plain"));
		// Two artifactURI values must give the same output path twice, joined by #,delim,#; the
		// backreference \1 checks that it is the same path.
		Matcher matcher = Pattern.compile("(outputs/[^#]+\\.txt)#,delim,#\\1").matcher(ids);
		assertTrue(ids, matcher.matches());
		// The path is read from the repository folder, stubs/repository by default.
		String output = new String(Files.readAllBytes(Paths.get("stubs/repository", matcher.group(1))), "UTF-8");
		assertEquals("DATASET DATASET0\nSELECT sales FROM orders WHERE region = 'South' AND year = 2030\n", output);

		// The second run gives no credential and no region. It writes a new file with no DATASET
		// line and region North.
		String next = call(render, "reportDefinitionUri=example.spd&year=2031&artifactURI=a");
		assertFalse(next.equals(matcher.group(1)));
		output = new String(Files.readAllBytes(Paths.get("stubs/repository", next)), "UTF-8");
		assertEquals("SELECT sales FROM orders WHERE region = 'North' AND year = 2031\n", output);
	}

	@Test
	public void renderOfAJobThatFailsAnswersTheErrorAndTheLog() throws Exception {
		// With no year the job fails, and the answer carries the error prefix and ends with the
		// job log's reason.
		String answer = call(SERVICE + "SpdService&actionName=Render", "reportDefinitionUri=example.spd&artifactURI=a");
		assertTrue(answer, answer.startsWith("error:The job could not be run. Job "));
		assertTrue(answer, answer.endsWith("No value for ${year}"));
	}

	@Test
	public void dynamicListAnswersAnOptionPerValueForTheSessionsCredential() throws Exception {
		call("", null);
		String list = call(SERVICE + "SpdAjaxService&actionName=InvokeService&repositoryCredentialName=default"
				+ "&listLocation=regions.list", null);
		assertTrue(contentType, contentType.startsWith("text/html"));
		// trim plus one newline ignores trailing whitespace, so the four options must match the
		// list's order exactly.
		assertEquals("<option value='North'>North</option>\n<option value='South'>South</option>\n"
				+ "<option value='East'>East</option>\n<option value='West'>West</option>\n", list.trim() + "\n");
	}

	@Test
	public void dynamicListForACredentialTheSessionDoesNotHoldAnswersAnError() throws Exception {
		call("", null);
		// The session holds no credential named nobody, so the service gets a null token and must
		// answer a plain-text error.
		String list = call(SERVICE + "SpdAjaxService&actionName=InvokeService&repositoryCredentialName=nobody"
				+ "&listLocation=regions.list", null);
		assertTrue(contentType, contentType.startsWith("text/plain"));
		assertTrue(list, list.startsWith("error:The request could not be processed. "));
	}
}
