/*
 * Gathers server endpoint paths as public string constants. SERVER holds the scheme, host and
 * port, and every other field is SERVER joined with a path starting with "/", so pointing at
 * another server means editing SERVER alone. All are static final strings built from constant
 * expressions, so they are fixed and shared by every caller.
 */
package com.telsaren.entity;

/**
 * Has no methods or instance state; fields are read statically. For example, HttpUrls.LOGIN is
 * SERVER followed by /m/user/login/do.
 */
public class HttpUrls {
	//如果没有进行其它配置的话，请在后面加上端口
	public static final String SERVER="http://g.server.example:80";
	// 更新或者获取用户头像(参数photo user_id session_randomcode)
	public static final String CHANGE_USER_HEAD = SERVER+"/m/user/change/head/do";
	// 更新系统信息(参数email,password,baby_name ...)
	public static final String UPDATE_USER_DETAIL = SERVER+"/m/user/info/update/do";
	// 查看用户的信息(参数)
	public static final String USE_DETAIL = SERVER+"/m/user/info/view";
	/**
	 * Holds the same path as USE_DETAIL, so both names reach one endpoint, and changing only one
	 * makes them diverge.
	 */
	public static final String USER_DETAIL = SERVER+"/m/user/info/view";
	// 查看附近的人(参数)
	public static final String USER_NEAR_BY = SERVER+"/m/user/point/view";
	// 上传相片(photo 参数)
	public static final String UPLOAD_PHOTO = SERVER+"/m/photo/add/c/do";
	// 获取我的照片列表(参数user_id start tag_id)
	public static final String MY_PHOTO = SERVER+"/m/photo/user/me/view";
	// 用户手机号、用户系统id登陆(test)
	public static final String LOGIN = SERVER+"/m/user/login/do";
	// 获取网络同步列表
	public static final String GET_SYNC_LIST = SERVER+"/sync/state/view";
	// 绑定同步
	public static final String SNS_BIND = SERVER+"/sync/bind";
	// 解除绑定同步
	public static final String USER_UNBIND = SERVER+"/sync/unbind";
	// 邮箱登录接口(test) 邮箱：email 密码：password
	public static final String LOGIN_EMAIL = SERVER+"/m/user/email/login/do";
	// 获取手机上绑定的邮箱密码并且登录
	public static final String LOGIN_UUID = SERVER+"/m/user/login/uuid";
	// 注册接口 (密码：password,用户所在地域号：district_, 用户位置（经度+纬度）：
	// sdkObj.setGeo();,id：django_user_id(用户系统id) 邮箱：email)
	public static final String REGISTER = SERVER+"/m/user/register/do";
	//过渡使用 注册接口(密码:password 邮箱:email)
	public static final String REGISTER_SIMPLE = SERVER+"/m/user/simple/register/do";
	// 相册精选接口(参数是类型+页数+经度纬度)
	public static final String HOT_PHOTO = SERVER+"/m/photo/hot/view";
	// 相册附近新鲜接口(参数是类型 点id+页数)
	public static final String SHARED_NEAR = SERVER+"/m/photo/point/view";
	// 相册引用接口(参数是用户id+页数)
	public static final String CONCERN_PHOTOS = SERVER+"/m/photo/cite/view";
	// 相册最新列表接口(参数是系统id+页数)
	public static final String GET_NEWEST_PHOTOS = SERVER+"/m/photo/new/view";
	// 获取评论列表(参数)
	public static final String GET_COMMENTS = SERVER+"/m/photo/comment/view";
	// 发布评论(参数)
	public static final String PUBLISH_COMMENT = SERVER+"/m/photo/comment/add/do";
	// 获取全部频道(参数)
	public static final String UPLOAD_CHANNEL = SERVER+"/m/channel/all/view";
	// 获取频道列表(参数)
	public static final String GET_CHANNEL_LIST = SERVER+"/m/channel/index";
	// 获取频道精选照片(参数)
	public static final String GET_CHANNEL_PHOTO_VIEW = SERVER+"/m/channel/photo/view";
	// 上传地图纠错(参数)
	public static final String CORRECT_LOCATION = SERVER+"/m/google/point/correct";
	// 上传浏览记录
	public static final String UPLOAD_RECORD = SERVER+"/m/user/visit/using";
	// 获取精选频道列表
	public static final String GET_CHANNEL_PHOTO_SIMPLE_VIEW = SERVER+"/m/channel/photo/simple/view";
	// 获取在线列表(参数)
	public static final String GET_USER_ONLINE_SIMPLE_VIEW = SERVER+"/m/user/point/online/simple/view";
	// 获取点标签(参数)
	public static final String GET_USER_TAGS = SERVER+"/m/user/tag/view";
	// 点标签反馈(参数)
	public static final String UPLOAD_HOT_MARK = SERVER+"/m/photo/tag/useful";
	// 用户忘记密码(参数)
	public static final String GET_PASSWORD = SERVER+"/m/user/retrieve/pw";
	// 用户修改密码(参数)
	public static final String MODIFY_USER_PASSWORD = SERVER+"/m/user/cpw/do";
	// 获取在线的附近的人(参数)
	public static final String GET_USER_ONLINE_VIEW = SERVER+"/m/user/point/online/view";
	// 获取推荐的人(参数)
	public static final String RECOMMENT_USER = SERVER+"/m/user/recommend";
	// 加为好友(参数)
	public static final String CITE_USER = SERVER+"/m/user/cite/add/do";
	// 取消好友关系(参数)
	public static final String CANCEL_CITE_USER = SERVER+"/m/user/cite/cancel/do";
	// 分享点获取照片(参数)
	public static final String USER_PHOTO_LIST = SERVER+"/m/photo/user/view";
	// 获取热门标签(参数)
	public static final String GET_HOT_TAGS = SERVER+"/m/photo/tag/hot";
	// 按标签获取照片(参数)
	public static final String GET_PHOTO_FROM_TAGS = SERVER+"/m/photo/tag/view";
	// 获取我的同步好友
	public static final String SNS_FOLLOW = SERVER+"/m/sns/default/follow/do";
	// 收藏照片
	public static final String SUPPORT_PHOTO = SERVER+"/m/photo/support/do";
	// 取消收藏
	public static final String PX_UNSUPPORT = SERVER+"/m/photo/unsupport/do";
	//获取有关自己的事件数 	
	public static final String GET_MY_EVENTS_COUNT = SERVER+"/m/user/event/aggregate/no/read/count/view";
	//获取有关自己的事件
	public static final String GET_MY_EVENTS = SERVER+"/m/user/event/me/view";
	// 获取收藏该图的用户
	public static final String SUPPORT_USERS = SERVER+"/m/photo/support/view";
	// 获取隐私设置信息
	public static final String GET_MY_PRIVACY = SERVER+"/m/user/privacy/view";
	// 隐私设置(参数)
	public static final String CHANGE_PRICAVY_STATE = SERVER+"/m/user/all/privacy/set";
	// 获取引用图用户信息
	public static final String GET_CITES = SERVER+"/m/user/cite/view";
	// 获取系统配置信息
	public static final String PX_SYSTEMINIT_NEW = SERVER+"/m/user/init/my/info";

	// =======================以下为新接口链接
	// 避免出现命名覆盖
	// =======================

	
	// 获取用户详细信息(参数user_id)和照片详细信息(参数系统id photo_id) 
	// 返回参数是 user:紧凑结构的开放给大众的系统信息相册信息照片信息标签信息(参数下)
	// id point_cnt user_cnt member_action(状态) name -avatar(头像) place
	// tags_id(标签) -photo intro uuid photo_cnt action(状态) cite_cnt
	// fans_cnt
	public static final String PHOTO_DETAIL = SERVER+"/m/photo/detail";
	// 获取统计信息(参数user_id)
	public static final String PX_USER_INIT_INFO = SERVER+"/m/user/init/info";
	// 新的粉丝(参数)
	public static final String PX_FANS_NEW = SERVER+"/m/user/fans/n/view";
	// 新的支持(参数)
	public static final String PX_SUPPORT_MAN_NEW = SERVER+"/m/photo/support/user/view";
	// 新添加的引用用户
	public static final String PX_CITE_NEW = SERVER+"/m/user/follow/user/view";
	// 新的收藏(参数)
	public static final String PHOTO_SUPPORTS_LIST = SERVER+"/m/photo/user/support/view";
	// 达人(参数)
	public static final String PX_DAREN = SERVER+"/m/doyen/user/view";
	// 获取所有有关我的更新数
	public static final String PX_GET_NO_READ_COUNT = SERVER+"/m/user/my/count/view";
	// 获取系统初始化信息
	public static final String PX_USER_INIT_INFO_NEW = SERVER+"/m/some/info/login/view";
	// 获取点有关的地理位置,其中包含点围绕的照片点等信息
	public static final String PHOTO_BY_ADDRESS = SERVER+"/m/photo/address/thoroughfare/id/view";
	// 删除用户照片
	public static final String DELETE_MY_PHOTO = SERVER+"/m/photo/delete/do";
	// 获取照片的事件,地图
	public static final String PHOTO_EVENTS_NEW = SERVER+"/m/user/event/aggregate/view";

	// =======================新功能
	// 个人的系统信息
	public static final String PX_USRE_INFORMATION = SERVER+"/m/user/detail";
	// 照片动画
	public static final String PX_GIF_PHOTOS = SERVER+"/m/photo/gif/view";
	// 修改个人信息
	public static final String PX_USER_MODIFY_INFO = SERVER+"/m/user/my/info/c/update/do";
	// 举报用户上传的图片
	public static final String REPORT_PHOTO = SERVER+"/m/report/photo/add/do";
	// 发送反馈
	public static final String PX_SEND_FEED_BACK = SERVER+"/m/feedback/add/do";
	// 搜索用户
	public static final String PX_USRE_SEARCH_NEW = SERVER+"/m/user/search/view";
	// 关于元素的评论(PX_HOT_COMMENT_PHOTOS)热门评论/PX_DELETE_COMMENT
	// 删除评论/(PX_EDIT_DIARY)编辑日记
	public static final String PX_HOT_COMMENT_PHOTOS = SERVER+"/m/photo/hot/comment/view";// 热门评论
	/**
	 * Shares the /m/photo/comment prefix with GET_COMMENTS and PUBLISH_COMMENT, adding /delete/do.
	 */
	public static final String PX_DELETE_COMMENT = SERVER+"/m/photo/comment/delete/do";// 删除评论
	/**
	 * Sits under the /m/photo/diary prefix that PX_USER_DIARY and PX_USER_DIARY_BY_NAME also use.
	 */
	public static final String PX_EDIT_DIARY = SERVER+"/m/photo/diary/content/c/update/do";// 编辑日记
	// 私信
	public static final String PX_PRI_MESSAGE_FANS = SERVER+"/m/user/search/my/fans/view";
	/**
	 * The constants from here through PX_PRI_MESSAGE_DELETE share the /m/message prefix, while
	 * PX_PRI_MESSAGE_FANS above sits under /m/user/search.
	 */
	public static final String PX_PRI_MESSAGE_SEND = SERVER+"/m/message/add/do";
	public static final String PX_PRI_MESSAGE_DETAIL = SERVER+"/m/message/detail";// 私信详情
	public static final String PX_PRI_MESSAGE_EVENT = SERVER+"/m/message/me/view";// 全部私信
	/**
	 * Every constant in this class whose path contains /add/, /delete/ or /update/ ends in /do, as
	 * this one does. New endpoints of that kind would match the pattern.
	 */
	public static final String PX_PRI_MESSAGE_DELETE = SERVER+"/m/message/delete/do";// 删除私信
	// 引用用户
	public static final String PX_AT_LASTES = SERVER+"/m/user/mention/view";// 最近@的用户
	/**
	 * Sits under /m/user/search/my, the prefix PX_PRI_MESSAGE_FANS also uses with /fans/view.
	 */
	public static final String PX_AT_CITE = SERVER+"/m/user/search/my/followers/view";// 我所引用的用户
	// 黑名单
	public static final String PX_BLACK_ADD = SERVER+"/m/blacklist/add/do";
	/**
	 * The three blacklist constants share /m/blacklist: the add and cancel paths end in /do and
	 * the list path ends in /me/view.
	 */
	public static final String PX_BLACK_CANCEL = SERVER+"/m/blacklist/cancel/do";
	public static final String PX_BLACK_LIST = SERVER+"/m/blacklist/me/view";
	// 用户日记
	public static final String PX_USER_DIARY = SERVER+"/m/photo/diary/user/view";
	/**
	 * Extends PX_USER_DIARY's /m/photo/diary/user prefix with /name/search instead of /view.
	 */
	public static final String PX_USER_DIARY_BY_NAME = SERVER+"/m/photo/diary/user/name/search";// 根据用户名查找日记
	/**
	 * Shares the /m/user/search prefix with PX_USRE_SEARCH_NEW, which adds /view, so the two are
	 * distinct paths.
	 */
	public static final String USER_SEARCH = SERVER+"/m/user/search";
	// 转发照片
	public static final String PX_REPOST_SETTING_PHOTO = SERVER+"/m/photo/set/repost/lv/do";
	/**
	 * Both repost constants start with /m/photo and differ in the set/repost/lv and repost/c
	 * segments.
	 */
	public static final String PX_REPOST_PHOTO = SERVER+"/m/photo/repost/c/do";
	// 获取附近圆的信息
	public static final String PX_NEAR_CIRCLES_DOWNLOAD = SERVER+"/m/photo/circle/user/point/view";
	/**
	 * The circle constants sit under /m/photo/circle, several with a longpolling segment. This one
	 * ends in /left.
	 */
	public static final String PX_NEAR_CIRCLES_CUT = SERVER+"/m/photo/circle/longpolling/left";// 清除切换用户
	/**
	 * Carries a /longpolling/ segment like PX_NEAR_CIRCLES_CUT and PX_NEAR_CIRCLE_PHOTOS.
	 */
	public static final String PX_NEAR_CIRCLE_GROUPS = SERVER+"/m/photo/circle/user/point/longpolling/view";
	public static final String PX_UPLOAD_PHOTO_CIRCLE = SERVER+"/m/photo/circle/add/do";
	public static final String PX_NEAR_CIRCLE_PHOTOS = SERVER+"/m/photo/circle/longpolling/detail";
	public static final String PX_NEAR_CIRCLE_EVENTS = SERVER+"/m/photo/circle/follow/view";// 关注
	/**
	 * Uses /m/photo/circle/photo/view, not the longpolling path of PX_NEAR_CIRCLE_PHOTOS.
	 */
	public static final String PX_NEAR_CIRCLE_DETAIL = SERVER+"/m/photo/circle/photo/view";
	/**
	 * Despite their names, PX_NEAR_CIRCLE_LISTENER and PX_NEAR_CIRCLE_CMD sit under /m/listener,
	 * not /m/photo/circle.
	 */
	public static final String PX_NEAR_CIRCLE_LISTENER = SERVER+"/m/listener/long";// 监听
	public static final String PX_NEAR_CIRCLE_CMD = SERVER+"/m/listener/cmd";// 请求服务器数据
	/**
	 * Appends /detail to /m/photo/user/support/view, the full path of PHOTO_SUPPORTS_LIST.
	 */
	public static final String PX_PHOTO_DETAIL_NEW_LOVE = SERVER+"/m/photo/user/support/view/detail";// 喜欢
	/**
	 * Extends MY_PHOTO's /m/photo/user/me prefix with /detail/view.
	 */
	public static final String PX_PHOTO_DETAIL_NEW_USER = SERVER+"/m/photo/user/me/detail/view";// 用户照片详情
	/**
	 * Uses /m/user/cite like CITE_USER and CANCEL_CITE_USER, with /mult/add/do in place of
	 * /add/do.
	 */
	public static final String PX_RECOMMENT_ADD_MANY = SERVER+"/m/user/cite/mult/add/do";
	/**
	 * Sits under /m/photo/user next to USER_PHOTO_LIST and ends in /with/tag rather than a /view
	 * or /do suffix.
	 */
	public static final String PX_PHOTOS_WITH_USER_TAG = SERVER+"/m/photo/user/with/tag";
}
