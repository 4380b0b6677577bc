<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a 1.4 response into a 1.3 one: the messages are the same, only the DOCTYPE changes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8" indent="no"
      doctype-public="-//Kapow Technologies//DTD Repository 1.3//EN"
      doctype-system="http://www.torvelia.com/robosuite/repository_1_3.dtd"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
