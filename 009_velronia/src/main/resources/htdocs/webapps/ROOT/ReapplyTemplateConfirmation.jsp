<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ReapplyTemplateConfirmation</title></head>
<body>
<h2>ReapplyTemplateConfirmation</h2>
<form method="post" action="app">
<input type="hidden" name="operation" value="reapplyTemplate">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
