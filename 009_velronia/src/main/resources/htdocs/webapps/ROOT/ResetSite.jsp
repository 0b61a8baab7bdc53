<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ResetSite</title></head>
<body>
<h2>ResetSite</h2>
</body>
</html>
