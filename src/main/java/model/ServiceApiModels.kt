package model

// Types of api.ServiceApi that nothing else names.
class ListQuery

class RequestData

class ResultData

class ParsedResult

class Payload

class ConfigResponse

class ValidationData

class ResponseData

class ResponseResult
