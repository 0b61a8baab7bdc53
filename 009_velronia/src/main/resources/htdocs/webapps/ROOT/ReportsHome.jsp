<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ReportsHome</title></head>
<body>
<h2>ReportsHome</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>adminEmail</td><td><%= request.getAttribute("adminEmail") == null ? "" : request.getAttribute("adminEmail") %></td></tr>
<tr><td>rbeInactivityHour</td><td><%= request.getAttribute("rbeInactivityHour") == null ? "" : request.getAttribute("rbeInactivityHour") %></td></tr>
<tr><td>rbeEnabled</td><td><%= request.getAttribute("rbeEnabled") == null ? "" : request.getAttribute("rbeEnabled") %></td></tr>
<tr><td>rbeRecipient</td><td><%= request.getAttribute("rbeRecipient") == null ? "" : request.getAttribute("rbeRecipient") %></td></tr>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>allowSwitching</td><td><%= request.getAttribute("allowSwitching") == null ? "" : request.getAttribute("allowSwitching") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="reports">
<p>st <input type="text" name="st"></p>
<p>rbeInactivityHour <input type="text" name="rbeInactivityHour"></p>
<p>rbeEnabled <input type="text" name="rbeEnabled"></p>
<p>rbeRecipient <input type="text" name="rbeRecipient"></p>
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
