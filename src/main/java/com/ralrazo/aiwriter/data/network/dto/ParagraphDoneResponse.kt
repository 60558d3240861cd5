/*
 * Response type with no fields, so no body data is read from it.
 */
package com.ralrazo.aiwriter.data.network.dto

class ParagraphDoneResponse
