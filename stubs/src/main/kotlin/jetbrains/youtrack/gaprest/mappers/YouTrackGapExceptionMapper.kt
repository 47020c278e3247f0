// Stand-in of the host's REST exception mapper base: builds JSON error responses.
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

interface YouTrackGapExceptionMapper {
    fun jsonResponse(status: Int): Response.ResponseBuilder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
}
