<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>AddSiteStep1</title></head>
<body>
<h2>AddSiteStep1</h2>
<table>
<tr><td>stepStr</td><td><%= request.getAttribute("stepStr") == null ? "" : request.getAttribute("stepStr") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="addNewSite">
<p>st <input type="text" name="st"></p>
<p>tname <input type="text" name="tname"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
