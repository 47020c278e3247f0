Dear ${recipient.fullName},

there is a new reply to your request ${issue.idReadable}: ${issue.summary}

<#include "helpdesk_comment.ftl">
<#include "helpdesk_footer.ftl">
