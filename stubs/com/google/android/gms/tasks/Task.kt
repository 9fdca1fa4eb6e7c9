// Stand-in for Google Play services' Task (no registry serves it): holds the JSON of the request
// it stands for, so a test can read what was asked.
package com.google.android.gms.tasks

class Task<T>(val request: String)
