/*
 * Enumerates result codes, each pairing a code string with a Chinese description that callers read
 * through the two getters. 0000 means success, 03xx entries name individual Java exception kinds,
 * and 1001/1002 cover a missing required parameter and an unknown reqid. Descriptions can repeat,
 * for example FAIL and 0318, but the code strings are all distinct.
 */
package kd.eafc.fm.constant;

public enum ErrorType {

    SUCCESS("0000", "操作成功"),
    FAIL("1119", "运行时异常"),
    GATEWAY_FAIL("0010", "[服务网关]数据同步异常"),

    DEAL_SERVER_0301("0301", "类型强制转换异常"),
    DEAL_SERVER_0302("0302", "数组下标越界异常"),
    DEAL_SERVER_0303("0303", "文件已结束异常"),
    DEAL_SERVER_0304("0304", "文件未找到异常"),
    DEAL_SERVER_0305("0305", "字符串转换为数字异常"),
    DEAL_SERVER_0306("0306", "操作数据库异常"),
    DEAL_SERVER_0307("0307", "输入输出异常"),
    DEAL_SERVER_0308("0308", "方法未找到异常"),
    DEAL_SERVER_0309("0309", "违法的访问异常"),
    DEAL_SERVER_0310("0310", "枚举常量不存在异常"),
    DEAL_SERVER_0311("0311", "不支持克隆异常"),
    DEAL_SERVER_0312("0312", "找不到类异常"),
    DEAL_SERVER_0313("0313", "强制类型转换异常"),
    DEAL_SERVER_0314("0314", "数组存储异常"),
    DEAL_SERVER_0315("0315", "违法的线程状态异常"),
    DEAL_SERVER_0316("0316", "实例化异常"),
    DEAL_SERVER_0317("0317", "数组大小为负值异常"),
    DEAL_SERVER_0318("0318", "运行时异常"),
    DEAL_SERVER_0319("0319", "字符串索引越界异常"),
    DEAL_SERVER_0320("0320", "类型不存在异常"),
    DEAL_SERVER_0321("0321", "空指针异常类"),
    DEAL_SERVER_0322("0322", "网络异常"),

    DEAL_SERVER_1001("1001", "必填参数为空"),
    DEAL_SERVER_1002("1002", "reqid错误，未找到对应数据");

    /**
     * Kept as a String so leading zeros, as in "0000" or "0301", stay intact.
     */
    private String code;
    private String name;

    private ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
