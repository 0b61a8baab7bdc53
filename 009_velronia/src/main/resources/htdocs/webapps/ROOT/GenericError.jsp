<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Error</title></head>
<body>
<%= request.getAttribute("errorMsg") %>
</body>
</html>
