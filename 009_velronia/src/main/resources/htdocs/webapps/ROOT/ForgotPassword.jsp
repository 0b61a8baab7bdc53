<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ForgotPassword</title></head>
<body>
<h2>ForgotPassword</h2>
<form method="post" action="app">
<input type="hidden" name="operation" value="passwordReset">
<p>email <input type="text" name="email"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
