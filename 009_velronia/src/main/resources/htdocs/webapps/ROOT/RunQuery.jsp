<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>RunQuery</title></head>
<body>
<h2>RunQuery</h2>
</body>
</html>
