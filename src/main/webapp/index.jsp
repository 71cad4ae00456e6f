<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.qualara.report.taglib.bean.Credential,com.qualara.security.token.SecurityToken,com.qualara.report.taglib.service.spd.SpdService" %>
<%
	// Sign in: the repository credential "default" of user guest, kept in the session
	Map credentials = (Map) session.getAttribute("Credentials");
	if (credentials == null) {
		credentials = new HashMap();
		session.setAttribute("Credentials", credentials);
	}
	if (!credentials.containsKey("default")) {
		credentials.put("default", new Credential(new SecurityToken("guest")));
	}
%>
<html>
<head>
<title>SPD example</title>
<% new SpdService().writeTagFrameworkPart(request, out); %>
</head>
<body>
<form method="post" action="reportingTaglib?actionName=Render&amp;ServiceClass=com.qualara.report.taglib.service.spd.SpdService">
<input type="hidden" name="reportDefinitionUri" value="example.spd"/>
<input type="hidden" name="artifactURI" value="output"/>
<jsp:include page="reportingTaglib?actionName=Prompt&ServiceClass=com.qualara.report.taglib.service.spd.SpdService&reportLocation=example.spd&repositoryCredentialName=default"/>
<input type="submit" value="Run"/>
</form>
</body>
</html>
