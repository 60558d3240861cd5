/*
 * Login payload carrying tel, with did optional and defaulting to empty.
 */
package com.ralrazo.aiwriter.data.network.dto

data class LoginRequest( val tel: String, val did: String = "", )
