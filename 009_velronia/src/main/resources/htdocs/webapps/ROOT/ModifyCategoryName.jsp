<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ModifyCategoryName</title></head>
<body>
<h2>ModifyCategoryName</h2>
<form method="post" action="app">
<input type="hidden" name="operation" value="category">
<p>sb <input type="text" name="sb"></p>
<p>catid <input type="text" name="catid"></p>
<p>txt_catDesc <input type="text" name="txt_catDesc"></p>
<p>sel_parent <input type="text" name="sel_parent"></p>
<p>description <input type="text" name="description"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
