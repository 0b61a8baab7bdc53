<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ReportByDate</title></head>
<body>
<h2>ReportByDate</h2>
<table>
<tr><td>logEntries</td><td><table>
<tr><th>jobNumber</th><th>userEmail</th><th>profileName</th><th>clientIP</th><th>clientVersion</th><th>startTimeString</th><th>endTimeString</th><th>ranFor</th><th>totalFiles</th><th>totalErrors</th><th>totalBytesTransferredString</th></tr>
<% if (request.getAttribute("logEntries") != null) for (Object ob : (java.util.Collection) request.getAttribute("logEntries")) { com.velronia.syncrify.bean.AccessLogHolderBean b = (com.velronia.syncrify.bean.AccessLogHolderBean) ob; %>
<tr><td><%= b.getJobNumber() %></td><td><%= b.getUserEmail() %></td><td><%= b.getProfileName() %></td><td><%= b.getClientIP() %></td><td><%= b.getClientVersion() %></td><td><%= b.getStartTimeString() %></td><td><%= b.getEndTimeString() %></td><td><%= b.getRanFor() %></td><td><%= b.getTotalFiles() %></td><td><%= b.getTotalErrors() %></td><td><%= b.getTotalBytesTransferredString() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>numDays</td><td><%= request.getAttribute("numDays") == null ? "" : request.getAttribute("numDays") %></td></tr>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>allowSwitching</td><td><%= request.getAttribute("allowSwitching") == null ? "" : request.getAttribute("allowSwitching") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="reports">
<p>d <input type="text" name="d"></p>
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
