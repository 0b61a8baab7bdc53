<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>PurchaseLicense</title></head>
<body>
<h2>PurchaseLicense</h2>
<table>
<tr><td>errorMsg</td><td><%= request.getAttribute("errorMsg") == null ? "" : request.getAttribute("errorMsg") %></td></tr>
<tr><td>sn</td><td><%= request.getAttribute("sn") == null ? "" : request.getAttribute("sn") %></td></tr>
<tr><td>existingLicenseCount</td><td><%= request.getAttribute("existingLicenseCount") == null ? "" : request.getAttribute("existingLicenseCount") %></td></tr>
<tr><td>existingLicenseCountML</td><td><%= request.getAttribute("existingLicenseCountML") == null ? "" : request.getAttribute("existingLicenseCountML") %></td></tr>
<tr><td>f2</td><td><%= request.getAttribute("f2") == null ? "" : request.getAttribute("f2") %></td></tr>
<tr><td>singleUserCost</td><td><%= request.getAttribute("singleUserCost") == null ? "" : request.getAttribute("singleUserCost") %></td></tr>
<tr><td>ispCost</td><td><%= request.getAttribute("ispCost") == null ? "" : request.getAttribute("ispCost") %></td></tr>
<tr><td>radioType</td><td><%= request.getAttribute("radioType") == null ? "" : request.getAttribute("radioType") %></td></tr>
<tr><td>singleMachineCost</td><td><%= request.getAttribute("singleMachineCost") == null ? "" : request.getAttribute("singleMachineCost") %></td></tr>
<tr><td>purchaseUrl</td><td><%= request.getAttribute("purchaseUrl") == null ? "" : request.getAttribute("purchaseUrl") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="buy">
<p>st <input type="text" name="st"></p>
<p>sn <input type="text" name="sn"></p>
<p>nl <input type="text" name="nl"></p>
<p>co <input type="text" name="co"></p>
<p>isManual <input type="text" name="isManual"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
