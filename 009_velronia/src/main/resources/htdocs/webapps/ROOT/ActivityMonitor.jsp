<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ActivityMonitor</title></head>
<body>
<h2>ActivityMonitor</h2>
<table>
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
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="activity">
<p>st <input type="text" name="st"></p>
<p>ji <input type="text" name="ji"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
