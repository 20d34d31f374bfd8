<%@ page contentType="text/html; charset=UTF-8" %>
<div class="regional-data-collection" lang="${userLocale}">
    <p>${username}</p>
</div>
