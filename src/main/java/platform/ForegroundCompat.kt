package platform

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

// The API 29+ foreground start, with the service type that the manifest declares.
object ForegroundCompat {
    fun startForeground(service: Service, notification: Notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }
}
