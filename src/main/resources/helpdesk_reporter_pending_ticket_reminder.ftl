Dear ${recipient.fullName},

we are waiting for your reply on ${issue.idReadable}: ${issue.summary}
Without a reply the request will be closed in ${autoCloseDays} days.
<#include "helpdesk_comment.ftl">
<#include "helpdesk_footer.ftl">
