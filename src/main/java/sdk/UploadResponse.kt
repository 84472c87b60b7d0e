package sdk

import org.json.JSONObject

/**
 * The answer to an upload: the server's JSON, or the error that kept it from arriving.
 */
class UploadResponse(val json: JSONObject?, val error: Exception?)
