package fox.core.security;

/**
 * 加密范围
 */
public enum SecurityScope {
    /** 文件读取 */
    IO,
    /** 其它 HTTP 文件服务 */
    Http,
    /** 公共文件服务 publicity/fileService */
    PublicFileService
}
