<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ipActiveSessions</title></head>
<body>
<h2>ipActiveSessions</h2>
<table>
<tr><td>rightLink</td><td><%= request.getAttribute("rightLink") == null ? "" : request.getAttribute("rightLink") %></td></tr>
<tr><td>rightLinkLabel</td><td><%= request.getAttribute("rightLinkLabel") == null ? "" : request.getAttribute("rightLinkLabel") %></td></tr>
<tr><td>fn</td><td><%= request.getAttribute("fn") == null ? "" : request.getAttribute("fn") %></td></tr>
<tr><td>jfn</td><td><%= request.getAttribute("jfn") == null ? "" : request.getAttribute("jfn") %></td></tr>
<tr><td>recipient</td><td><%= request.getAttribute("recipient") == null ? "" : request.getAttribute("recipient") %></td></tr>
<tr><td>attachedInline</td><td><%= request.getAttribute("attachedInline") == null ? "" : request.getAttribute("attachedInline") %></td></tr>
<tr><td>subject</td><td><%= request.getAttribute("subject") == null ? "" : request.getAttribute("subject") %></td></tr>
<tr><td>message</td><td><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
<tr><td>activityBean</td><td><table>
<% if (request.getAttribute("activityBean") != null) { com.velronia.syncrify.bean.ActivityBean b = (com.velronia.syncrify.bean.ActivityBean) request.getAttribute("activityBean"); %>
<tr><td>serverRunningSince</td><td><%= b.getServerRunningSince() %></td></tr>
<tr><td>totalSessions</td><td><%= b.getTotalSessions() %></td></tr>
<tr><td>activeSessions</td><td><table>
<tr><th>jobNumber</th><th>userEmail</th><th>ipAddress</th><th>profileName</th><th>percentComplete</th><th>bytesTransferred</th></tr>
<% if (b.getActiveSessions() != null) for (Object obs : (java.util.Collection) b.getActiveSessions()) { com.velronia.syncrify.bean.ActivitySessionBean bs = (com.velronia.syncrify.bean.ActivitySessionBean) obs; %>
<tr><td><%= bs.getJobNumber() %></td><td><%= bs.getUserEmail() %></td><td><%= bs.getIpAddress() %></td><td><%= bs.getProfileName() %></td><td><%= bs.getPercentComplete() %></td><td><%= bs.getBytesTransferred() %></td></tr>
<% } %>
</table></td></tr>
<% } %>
</table></td></tr>
<tr><td>logRecipient</td><td><%= request.getAttribute("logRecipient") == null ? "" : request.getAttribute("logRecipient") %></td></tr>
<tr><td>details</td><td><%= request.getAttribute("details") == null ? "" : request.getAttribute("details") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="mdh">
<p>st <input type="text" name="st"></p>
<p>fn <input type="text" name="fn"></p>
<p>subject <input type="text" name="subject"></p>
<p>recipient <input type="text" name="recipient"></p>
<p>message <input type="text" name="message"></p>
<p>pwd <input type="password" name="pwd"></p>
<p>id <input type="text" name="id"></p>
<p>logRecipient <input type="text" name="logRecipient"></p>
<p>profileName <input type="text" name="profileName"></p>
<p>jn <input type="text" name="jn"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
