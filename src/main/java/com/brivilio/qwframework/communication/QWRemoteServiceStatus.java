package com.brivilio.qwframework.communication;

/// <summary>
    /// Аналог статусов Windows-служб.
    /// </summary>
    public enum QWRemoteServiceStatus
    {
        /// <summary>
        /// Служба запускается
        /// </summary>
        START_PENDING,
        /// <summary>
        /// Служба запущена
        /// </summary>
        RUNNING,
        /// <summary>
        /// Служба останавливается
        /// </summary>
        STOP_PENDING,
        /// <summary>
        /// Служба остановлена
        /// </summary>
        STOPPED
    }
