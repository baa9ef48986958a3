/*
 * Defines the three session states: waiting, retrying and ready.
 */
package com.example.v2raytunclone.desktop

enum class SessionSignal { WAITING, RETRYING, READY }
