<%-- Stand-in for the BIRT Web Viewer's page, as FramesetFragment.jsp. --%>
<%@ include file="FramesetFragment.jsp" %>
