<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ChangeTemplateConfirmation</title></head>
<body>
<h2>ChangeTemplateConfirmation</h2>
<table>
<tr><td>nextOpp</td><td><%= request.getAttribute("nextOpp") == null ? "" : request.getAttribute("nextOpp") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="changeTemplate">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
