Dear ${recipient.fullName},

your request ${issue.idReadable}: ${issue.summary} is closed, as it got no reply in ${responseTimeoutDays} days.
<#include "helpdesk_footer.ftl">
