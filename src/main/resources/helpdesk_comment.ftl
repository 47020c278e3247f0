<#-- A comment split into its body and the agent's signature (see HelpdeskUtils). -->
<#if comment??>
${(HelpdeskUtils.getCommentBody(comment))!""}
<#assign signature = (HelpdeskUtils.getCommentSignature(comment))!"">
<#if signature?has_content>
___
${signature}
</#if>
</#if>
