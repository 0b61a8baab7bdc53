<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>HostTextModificationForm</title></head>
<body>
<h2>HostTextModificationForm</h2>
<table>
<tr><td>existingText</td><td><%= request.getAttribute("existingText") == null ? "" : request.getAttribute("existingText") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="modifyHostText">
<p>saveit <input type="text" name="saveit"></p>
<p>key <input type="text" name="key"></p>
<p>modifiedText <input type="text" name="modifiedText"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
