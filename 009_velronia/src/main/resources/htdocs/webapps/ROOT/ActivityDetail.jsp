<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ActivityDetail</title></head>
<body>
<h2>ActivityDetail</h2>
<table>
<tr><td>jobId</td><td><%= request.getAttribute("jobId") == null ? "" : request.getAttribute("jobId") %></td></tr>
<tr><td>clientIP</td><td><%= request.getAttribute("clientIP") == null ? "" : request.getAttribute("clientIP") %></td></tr>
<tr><td>clientHostName</td><td><%= request.getAttribute("clientHostName") == null ? "" : request.getAttribute("clientHostName") %></td></tr>
<tr><td>startedOn</td><td><%= request.getAttribute("startedOn") == null ? "" : request.getAttribute("startedOn") %></td></tr>
<tr><td>lastActivityOn</td><td><%= request.getAttribute("lastActivityOn") == null ? "" : request.getAttribute("lastActivityOn") %></td></tr>
<tr><td>percentDone</td><td><%= request.getAttribute("percentDone") == null ? "" : request.getAttribute("percentDone") %></td></tr>
<tr><td>tlFolder</td><td><%= request.getAttribute("tlFolder") == null ? "" : request.getAttribute("tlFolder") %></td></tr>
<tr><td>totalFiles</td><td><%= request.getAttribute("totalFiles") == null ? "" : request.getAttribute("totalFiles") %></td></tr>
<tr><td>totalCompleted</td><td><%= request.getAttribute("totalCompleted") == null ? "" : request.getAttribute("totalCompleted") %></td></tr>
<tr><td>userEmail</td><td><%= request.getAttribute("userEmail") == null ? "" : request.getAttribute("userEmail") %></td></tr>
<tr><td>profileName</td><td><%= request.getAttribute("profileName") == null ? "" : request.getAttribute("profileName") %></td></tr>
<tr><td>clientBuild</td><td><%= request.getAttribute("clientBuild") == null ? "" : request.getAttribute("clientBuild") %></td></tr>
<tr><td>message</td><td><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></td></tr>
<tr><td>activityBean</td><td><%= request.getAttribute("activityBean") == null ? "" : request.getAttribute("activityBean") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="activity">
<p>ji <input type="text" name="ji"></p>
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
