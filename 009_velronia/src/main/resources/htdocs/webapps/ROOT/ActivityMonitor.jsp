<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ActivityMonitor</title></head>
<body>
<h2>ActivityMonitor</h2>
<table>
<tr><td>activityBean</td><td><%= request.getAttribute("activityBean") == null ? "" : request.getAttribute("activityBean") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="activity">
<p>st <input type="text" name="st"></p>
<p>ji <input type="text" name="ji"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
