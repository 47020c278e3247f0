<#-- Footer of the mails to reporters. -->

--
You get this mail because you reported ${issue.idReadable} to our help desk.<#if (commentFromReply!false)> Reply to this mail to add a comment.</#if>
