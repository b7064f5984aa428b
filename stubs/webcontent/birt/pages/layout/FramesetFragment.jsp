<%-- Stand-in for the BIRT Web Viewer's page: the report's title and design name. --%>
<h1>${attributeBean.reportTitle}</h1>
<p>${attributeBean.reportDesignName}</p>
