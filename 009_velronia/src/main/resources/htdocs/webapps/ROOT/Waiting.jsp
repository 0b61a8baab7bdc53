<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Waiting</title></head>
<body>
<h2>Waiting</h2>
</body>
</html>
