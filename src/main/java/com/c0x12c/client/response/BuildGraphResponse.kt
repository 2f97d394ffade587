package com.c0x12c.client.response

/** The answer of a BuildGraphClient, which the caller implements. */
class BuildGraphResponse
