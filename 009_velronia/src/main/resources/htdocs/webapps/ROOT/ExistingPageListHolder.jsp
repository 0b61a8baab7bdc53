<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ExistingPageListHolder</title></head>
<body>
<h2>ExistingPageListHolder</h2>
<table>
<tr><td>existingPages</td><td><%= request.getAttribute("existingPages") == null ? "" : request.getAttribute("existingPages") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="existingPages">
<p>sortby <input type="text" name="sortby"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
