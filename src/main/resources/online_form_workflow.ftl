Dear ${recipient.fullName},

a workflow rule<#if scriptName??> (${scriptName})</#if> failed on ${issue.idReadable}: ${issue.summary},
which came through the online form "${onlineForm.title}":
${(exception.message)!""}
