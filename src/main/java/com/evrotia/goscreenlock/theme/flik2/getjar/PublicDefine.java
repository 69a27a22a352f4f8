/*
 * Holds the Intent extra keys GoDownloadService reads: a download URL, a file name, and a boolean
 * flag that makes the service call installGOLocker instead of downloading.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

/****************************************************************************
 *  存放公共的宏定义以及数据结构
 ****************************************************************************/
public class PublicDefine {
    /**
     * Intent所需要的KEY/VALUE
     */
    public static final String DOWNLOAD_URL_KEY = "downloadUrl"; 
    public static final String DOWNLOAD_FILENAME_KEY = "downloadFileName";
    
    /** 一键安装GO锁屏名称定义 */
    public static final String INSTALL_GOLOCKER = "INSTALL_GOLOCKER";
}
