<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a 1.5 response into a 1.4 one. Of the answers to 1.4 requests, only a robot and a
     roboserver differ: a 1.4 robot has no modified-by and no checksum, a 1.4 roboserver no
     disallow-documentation-request. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="no"
      doctype-public="-//Kapow Technologies//DTD Repository 1.4//EN"
      doctype-system="http://www.torvelia.com/robosuite/repository_1_4.dtd"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <xsl:template match="robot/modified-by | robot/checksum | roboserver/@disallow-documentation-request"/>
</xsl:stylesheet>
