package com.brivilio.qwframework.communication;

/**
 * Аналог статусов Windows-служб.
 */
public enum QWRemoteServiceStatus
{
    /**
     * Служба запускается
     */
    START_PENDING,
    /**
     * Служба запущена
     */
    RUNNING,
    /**
     * Служба останавливается
     */
    STOP_PENDING,
    /**
     * Служба остановлена
     */
    STOPPED
}
