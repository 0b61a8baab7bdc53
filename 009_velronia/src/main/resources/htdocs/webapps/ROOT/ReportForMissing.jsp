<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ReportForMissing</title></head>
<body>
<h2>ReportForMissing</h2>
<table>
<tr><td>logEntries</td><td><table>
<tr><th>userEmail</th><th>reportDate</th><th>startTimeString</th><th>endTimeString</th></tr>
<% if (request.getAttribute("logEntries") != null) for (Object ob : (java.util.Collection) request.getAttribute("logEntries")) { com.velronia.syncrify.bean.AccessLogHolderBeanByDate b = (com.velronia.syncrify.bean.AccessLogHolderBeanByDate) ob; %>
<tr><td><%= b.getUserEmail() %></td><td><%= b.getReportDate() %></td><td><%= b.getStartTimeString() %></td><td><%= b.getEndTimeString() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>hours</td><td><%= request.getAttribute("hours") == null ? "" : request.getAttribute("hours") %></td></tr>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>allowSwitching</td><td><%= request.getAttribute("allowSwitching") == null ? "" : request.getAttribute("allowSwitching") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="reports">
<p>hours <input type="text" name="hours"></p>
<p>uid <input type="text" name="uid"></p>
<p>drbd <input type="text" name="drbd"></p>
<p>drbu <input type="text" name="drbu"></p>
<p>drbe <input type="text" name="drbe"></p>
<p>sendte <input type="text" name="sendte"></p>
<p>errf <input type="text" name="errf"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
