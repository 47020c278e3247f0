Dear ${recipient.fullName},

we have received your e-mail and filed it as ${issue.idReadable}: ${issue.summary}
Please confirm your e-mail address to follow it: ${confirmationURL}
<#include "helpdesk_footer.ftl">
