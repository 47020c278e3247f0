Dear ${recipient.fullName},

we have received your request ${issue.idReadable}: ${issue.summary}
Please confirm your e-mail address to follow it: ${confirmationURL}
<#include "helpdesk_footer.ftl">
