package com.sm.einstein

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

//어댑터 클래스
class MyAdapter(listArray: ArrayList<ListItem>, context: Context) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {



    val language= context

    //접근 변수의 재정의
    var listItems: ArrayList<ListItem> = listArray
    var context = context





    //레이아웃을 객체화
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_layout, parent, false)
        return ViewHolder(view)
    }


    //아이템의 갯수를 리턴//리스트가 가지고 있는 사이즈 값을 리턴

    override fun getItemCount(): Int {
        return listItems.size
    }


    //onBindViewHolder 안드로이드 시스템이 내부에서 출력을 해야 할 시점에서 아래의 bind 함수를 호출한다.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(listItems[position],context,position)
    }



    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvTitle : TextView
        val im: ImageView

        //text view print
        //tvTitle 변수
        init {
            tvTitle = view.findViewById(R.id.tvTitle)
            im = view.findViewById(R.id.im)

        }


        fun bind(listItem: ListItem, context: Context, position: Int) {

            //리사이클러뷰 addAll을 통해 초기 불러온 listAll의 내용이 담긴 인스턴스를 listItem 매개변수로 대입
            tvTitle.text = listItem.titleText
            im.setImageResource(listItem.image_id)

            // A recycled view gets a new listener on each bind. The listener keeps the position
            // from bind time.
            itemView.setOnClickListener {
                // Position 99 only shows a toast and opens no page.
                if (position ==99) {



                    Toast.makeText(

                        context, "Pressed : calc", Toast.LENGTH_LONG

                    )

                        .show()
                }else {
                    // The adapter position becomes the "index" extra that picks the asset page, so
                    // list order must match page numbering.
                        val intent = Intent(context, ContentActivity::class.java)
                        intent.putExtra("index", position)
                        intent.putExtra("cat", listItem.cat)
                        context.startActivity(intent)


                }
            }

        }
    }

    fun updateAdapter(listArray: List<ListItem>) {
        // listItems is the list given to the constructor, so the caller sees this change. Passing
        // that same list here leaves it empty, because clear runs before addAll.
        listItems.clear()
        listItems.addAll(listArray)
        notifyDataSetChanged()
    }
}
