// Stand-in for sing-box's libbox binding: the owner of a connection.
package libbox;

public class ConnectionOwner {
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
